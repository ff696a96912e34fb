/*
 * Posts an event to whatever EventBus EventBusHolder returns at that moment; with no bus, the
 * event is dropped, not queued.
 */
package lib.core.option;

import com.gardario.android.foxshow.EventBusHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands events to the screen's EventBus (EventBusHolder); dropped while no screen holds one.
 */
public class Option {
    private final OptionKind kind;

    public Option(OptionKind kind) {
        this.kind = kind;
    }

    public void dispatch(Object event) {
        EventBus bus = EventBusHolder.getInstance().getEventBus();
        if (bus != null) {
            bus.post(event);
        }
    }
}
