/*
 * Keeps a list of radio stations as two parallel vectors of URLs and titles. It loads the list
 * from the first record store the suite owns or, if there is none, from numbered application
 * properties, and saves it back as one record per station. Every change to the list pushes the
 * titles to the attached PlaybackCanvas. The store name is set only by load, so save depends on an
 * earlier load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StationStore
{
    private MIDlet midlet;

    public StationStore(MIDlet midlet)
    {
        this.midlet=midlet;
        storeName=null;
        volume=50;
        selectedIndex=-1;
        listener=null;

        titles=new Vector();
        urls=new Vector();
    }

    /**
     * Index i in both vectors describes one station; every mutator updates both so their sizes
     * stay equal.
     */
    private Vector titles,urls;

    /**
     * -1 means nothing is selected; load sets 0 when at least one station exists.
     */
    public int selectedIndex;
    public int volume;
    private String storeName;

    public PlaybackCanvas listener;

    private void notifyListener()
    {
        if(listener!=null)
        {
            // The listener receives a fresh enumeration of the titles plus the count.
            listener.setItems(titles.elements(), titles.size());
        }
    }

    public final void load()
    {
        // listRecordStores returns null when the suite has no record stores; otherwise only the
        // first name is used.
        String[] storeNames=RecordStore.listRecordStores();
        // Clearing first makes a repeated load replace the list instead of appending to it.
        if(titles.isEmpty()==false)
        {
            titles.removeAllElements();
            urls.removeAllElements();
        }

        // no record store yet: fall back to the stations from the application properties
        if(storeNames==null)
        {
            // The name chosen here is the one a later save will create.
            initStoreName();
            loadFromAppProperties();
        }else
        {
            storeName=storeNames[0];
            loadFromStore(storeName);
        }

        // With an empty list, selectedIndex keeps whatever value it had before.
        if(titles.size()>0)
        {
            selectedIndex=0;
        }

        notifyListener();
    }

    public final void save()
    {
        saveToStore(storeName);
    }

    public final void setStation(int index, Station station)
    {
        // index must already exist; setElementAt throws on an out-of-range position.
        urls.setElementAt(station.url, index);
        titles.setElementAt(station.title, index);

        notifyListener();
    }

    public final Station getStation(int index)
    {
        // Out-of-range indexes give null, so findStation returns null for an unknown URL because
        // indexOf yields -1.
        if(index>-1 && index<urls.size())
        {
            return new Station((String)urls.elementAt(index), (String)titles.elementAt(index));
        }else
        {
            return null;
        }
    }

    public final Station findStation(String url)
    {
        // With duplicate URLs only the first match is returned.
        return getStation(urls.indexOf(url));
    }

    public final void addStation(Station station)
    {
        urls.addElement(station.url);
        titles.addElement(station.title);

        notifyListener();
    }

    public final void removeStation(int index)
    {
        urls.removeElementAt(index);
        titles.removeElementAt(index);

        notifyListener();
    }

    public final void setSelectedIndex(int index) throws IndexOutOfBoundsException
    {
        // Accepted range is -1 through size inclusive, e.g. with 3 stations: -1, 0, 1, 2 or 3.
        if(index>titles.size() || index<-1)
        {
            throw new IndexOutOfBoundsException();
        }
        this.selectedIndex=index;
    }

    public final int size()
    {
        return this.titles.size();
    }

    private void initStoreName()
    {
        if(storeName==null)
        {
            // A missing or empty property falls back to the fixed name below.
            storeName=midlet.getAppProperty("Storage-Name");
            if(storeName==null || "".equals(storeName))
            {
                storeName="RalrovikSAP";
            }
        }
    }

    private void loadFromAppProperties()
    {
        int n;
        String url;
        // Reads RadioURL-1 up to RadioURL-99 and stops at the first missing or empty one, so if
        // RadioURL-3 is absent, RadioURL-4 and later are ignored.
        for(n=1;n<100 && (url=midlet.getAppProperty(new StringBuffer().append("RadioURL-").append(n).toString()))!=null;++n)
        {
            if(url.length()==0)
            {
                break;
            }
            String title=midlet.getAppProperty(new StringBuffer().append("RadioTitle-").append(n).toString());

            // A station without a title shows its URL instead.
            if(title==null || title.length()==0)
            {
                title=url;
            }
            titles.addElement(title);
            urls.addElement(url);
        }
    }

    private void loadFromStore(String storeName)
    {
        RecordStore rs=null;
        RecordEnumeration re;

        try
        {
            rs=RecordStore.openRecordStore(storeName, false);

            // With no filter or comparator the enumeration order is implementation-defined, so
            // station order depends on the platform.
            re=rs.enumerateRecords(null, null, false);
            while(re.hasNextElement())
            {
                byte[] item;
                item=re.nextRecord();
                ByteArrayInputStream bais=new ByteArrayInputStream(item);
                DataInputStream dis=new DataInputStream(bais);
                try
                {
                    // Record layout is the URL then the title, both as writeUTF strings, matching
                    // saveToStore.
                    urls.addElement(dis.readUTF());
                    titles.addElement(dis.readUTF());
                }catch(IOException ex){}
            }
            re.destroy();
            rs.closeRecordStore();
        }catch(RecordStoreFullException ex){;
        }catch(RecordStoreNotFoundException ex){;
        }catch(RecordStoreException ex){;
        }
    }

    private void saveToStore(String storeName)
    {
        // Both enumerations advance in step, relying on the vectors having equal sizes.
        Enumeration urlElements=urls.elements(), titleElements=titles.elements();

        try
        {
            RecordEnumeration re;
            RecordStore rs=null;
            // true creates the store if it does not exist yet.
            rs=RecordStore.openRecordStore(storeName, true);
            re=rs.enumerateRecords(null, null, false);
            // overwrite the existing records first
            while(re.hasNextElement() && urlElements.hasMoreElements())
            {
                byte[] item;
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                DataOutputStream dos=new DataOutputStream(baos);
                try
                {
                    dos.writeUTF((String)urlElements.nextElement());
                    dos.writeUTF((String)titleElements.nextElement());
                    dos.close();

                    item=baos.toByteArray();
                    // Existing record ids are reused. With 5 records and 3 stations, 3 are
                    // overwritten and 2 deleted below; with 3 records and 5 stations, 3 are
                    // overwritten and 2 added.
                    rs.setRecord(re.nextRecordId(), item, 0, item.length);
                }catch(IOException ex){;
                }finally
                {
                }
            }

            // then append the remaining stations, or drop the surplus records
            if(urlElements.hasMoreElements())
            {
                while(urlElements.hasMoreElements())
                {
                    byte[] item;
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    DataOutputStream dos=new DataOutputStream(baos);
                    try
                    {
                        dos.writeUTF((String)urlElements.nextElement());
                        dos.writeUTF((String)titleElements.nextElement());
                        dos.close();

                        item=baos.toByteArray();
                        rs.addRecord(item, 0, item.length);
                    }catch(IOException ex){;
                    }finally
                    {
                    }
                }

            }else if(re.hasNextElement())
            {
                // Each record left over beyond the station count is deleted.
                while(re.hasNextElement())
                {
                    rs.deleteRecord(re.nextRecordId());
                }
            }

            re.destroy();
            rs.closeRecordStore();
        }catch(RecordStoreFullException ex){;
        }catch(RecordStoreNotFoundException ex){;
        }catch(RecordStoreException ex){;
        }catch(NullPointerException ex){;
        }
    }

    public final boolean containsUrl(String url)
    {
        // Matching uses String.equals, so the URL must match exactly.
        return urls.contains(url);
    }

}
