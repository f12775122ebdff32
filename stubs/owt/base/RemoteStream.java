package owt.base;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OWT's RemoteStream (the OWT client is not rebuilt): a stream that arrives from
 * elsewhere, whose observers hear when it ends.
 */
public abstract class RemoteStream extends Stream {
    public interface StreamObserver {
        void onEnded();

        void onUpdated();
    }

    private final List<StreamObserver> observers = new CopyOnWriteArrayList<>();

    protected RemoteStream(String id) {
        super(id);
    }

    public void addObserver(StreamObserver observer) {
        observers.add(observer);
    }

    protected void notifyEnded() {
        for (StreamObserver observer : observers) {
            observer.onEnded();
        }
    }
}
