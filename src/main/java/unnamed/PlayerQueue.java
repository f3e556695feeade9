/*
 * Passes media players from a producer to a consumer in arrival order, with the vector's own
 * monitor guarding every access. enqueue rejects a player that is already queued, and when a
 * second player arrives it wakes any blocked take and asks the controller to refresh in the
 * background. take blocks for up to a minute on an empty queue while the controller shows
 * buffering progress. It throws QueueException if the queue is still empty afterwards or the wait
 * is interrupted. clear closes every queued player and wakes waiters, which then find the queue
 * empty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Player;

public final class PlayerQueue {

    private Vector players;
    private RadioController owner;

    public PlayerQueue(RadioController owner) {
        this.owner = owner;
        players = new Vector(3, 3);
    }

    public final void clear() {
        Player element = null;
        synchronized (players) {
            while (!players.isEmpty()) {
                element = (Player) players.firstElement();
                players.removeElement(element);
                element.close();
            }
            players.notifyAll();
        }
    }

    public final void enqueue(final Player player) throws QueueException {
        synchronized (players) {
            if (players.contains(player)) {
                throw new QueueException("Element already in queue.");
            }
            players.addElement(player);
            if (players.size() == 2) {
                players.notifyAll();
                owner.refreshInBackground();
            }
        }
    }

    public final Player take() throws QueueException {
        synchronized (players) {
            if (players.isEmpty()) {
                owner.showBufferingProgress();
                try {
                    players.wait(60000L);
                } catch (InterruptedException e) {
                    throw new QueueException(e.getMessage());
                }
                if (players.isEmpty()) {
                    throw new QueueException("Очередь воспроизведения пуста. Превышен интервал ожидания.");
                }
            }
            Object element = players.firstElement();
            players.removeElement(element);
            return (Player) element;
        }
    }
}
