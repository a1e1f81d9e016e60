/*
 * Provides a process-wide publish/subscribe bus built on a serialized PublishRelay, with a
 * per-class cache of the latest sticky event. post reaches current subscribers only. postSticky
 * also stores the event, and observeSticky replays the stored one to each new subscriber alongside
 * live events.
 */
package app.event;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {

    public static EventBus getDefault() {
        return InstanceHolder.instance;
    }

    public EventBus() {}

    public static class InstanceHolder {
        public static final EventBus instance = new EventBus();
    }

    /**
     * Serialized so accept may be called from several threads while each subscriber still receives
     * events one at a time; a relay never terminates.
     */
    public final Relay<Object> subject = PublishRelay.create().toSerialized();
    public final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    public <T> Observable<T> observe(Class<T> type) {
        return subject.ofType(type);
    }

    public void post(Object event) {
        subject.accept(event);
    }

    /**
     * post一个sticky事件
     */
    public void postSticky(Object event) {
        synchronized (stickyEvents) {
            // Keyed by the exact runtime class, so a newer event of the same class replaces the
            // older one.
            stickyEvents.put(event.getClass(), event);
        }

        post(event);
    }

    /**
     * 观察粘性的事件
     *
     * @param <T>  粘性事件类型
     */
    public <T> Observable<T> observeSticky(Class<T> type) {
        synchronized (stickyEvents) {
            Observable<T> eventObservable = subject.ofType(type);
            // The lookup uses the requested class exactly, so a sticky ArrayList is not found by
            // observeSticky(List.class), though live ones still pass ofType. The cached value is
            // read now, so subscribers of the returned Observable still get it after
            // removeStickyEvents.
            final Object event = stickyEvents.get(type);

            if (event != null) {
                return eventObservable.mergeWith(Observable.create(new ObservableOnSubscribe<T>() {
                    @Override public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                        emitter.onNext(type.cast(event));
                    }
                }));
            } else {
                return eventObservable;
            }
        }
    }

    /**
     * 移除所有的粘性事件
     *
     */
    public void removeStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }
}
