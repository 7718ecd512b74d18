package com.velnovan.greerobotbuscustomisation;

import de.greenrobot.event.EventBusBuilder;

/**
 * The app's event bus: greenrobot's EventBus, built with the app's settings. Subscribers receive
 * events in their public onEvent, onEventMainThread, onEventBackgroundThread and onEventAsync
 * methods.
 */
public class EventBus {

	private final de.greenrobot.event.EventBus bus;

	private EventBus(de.greenrobot.event.EventBus bus) {
		this.bus = bus;
	}

	public static Builder builder() {
		return new Builder();
	}

	public void post(Object event) {
		bus.post(event);
	}

	public void postSticky(Object event) {
		bus.postSticky(event);
	}

	public void register(Object subscriber) {
		bus.register(subscriber);
	}

	public void registerSticky(Object subscriber) {
		bus.registerSticky(subscriber);
	}

	public void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}

	/** removes the sticky event of the given event's type */
	public boolean removeSticky(Object event) {
		return bus.removeStickyEvent(event.getClass()) != null;
	}

	public static class Builder {

		private final EventBusBuilder builder = de.greenrobot.event.EventBus.builder();

		public Builder logNoSubscriberMessages(boolean log) {
			builder.logNoSubscriberMessages(log);
			return this;
		}

		public Builder eventInheritance(boolean inheritance) {
			builder.eventInheritance(inheritance);
			return this;
		}

		public Builder sendNoSubscriberEvent(boolean send) {
			builder.sendNoSubscriberEvent(send);
			return this;
		}

		public EventBus build() {
			return new EventBus(builder.build());
		}
	}
}
