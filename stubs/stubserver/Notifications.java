/*
 * Part of the stub server (see StubServer): push registrations, kept in memory. A device registers
 * its push id with its position and settings; a push to a region goes to the devices whose last
 * position lies in it (the push service itself is not reached: the answer names how many).
 */
package stubserver;

import com.zalnero.notification.NotificationRegisterDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geojson.geometry.Point;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

import static stubserver.StubServer.BACKEND;

public class Notifications {

	private final StubServer server;
	private final List<NotificationRegisterDTO> registrations = new ArrayList<NotificationRegisterDTO>();
	private final List<String> regionPushes = new ArrayList<String>();

	Notifications(StubServer server) {
		this.server = server;
	}

	synchronized void reset() {
		registrations.clear();
		regionPushes.clear();
	}

	/** @return every registration the devices sent, oldest first */
	public synchronized List<NotificationRegisterDTO> getRegistrations() {
		return new ArrayList<NotificationRegisterDTO>(registrations);
	}

	/** @return the messages pushed to regions */
	public synchronized List<String> getRegionPushes() {
		return new ArrayList<String>(regionPushes);
	}

	void register() {
		server.route("POST", BACKEND, "/apiv1/notification/register/update", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) throws Exception {
				NotificationRegisterDTO registration = server.json.readValue(r.body, NotificationRegisterDTO.class);
				if (registration.regId == null || registration.regId.isEmpty()) {
					return Response.status(400);
				}
				synchronized (Notifications.this) {
					registrations.add(registration);
				}
				return Response.json("registered");
			}
		});
		server.route("POST", BACKEND, "/apiv1/notification/region/push", true, new StubServer.Handler() {
			@Override
			public Response handle(Request r) {
				if (r.userId == null) {
					return Response.status(403);
				}
				double minLat = Double.parseDouble(r.param("minLat"));
				double minLon = Double.parseDouble(r.param("minLon"));
				double maxLat = Double.parseDouble(r.param("maxLat"));
				double maxLon = Double.parseDouble(r.param("maxLon"));
				Map<String, NotificationRegisterDTO> devices = new LinkedHashMap<String, NotificationRegisterDTO>();
				synchronized (Notifications.this) {
					regionPushes.add(r.param("message"));
					for (NotificationRegisterDTO registration : registrations) {
						Point at = registration.location == null ? null : registration.location.getBestPoint();
						if (at != null && at.getLatitude() >= minLat && at.getLatitude() <= maxLat && at.getLongitude() >= minLon
								&& at.getLongitude() <= maxLon) {
							devices.put(registration.regId, registration);
						}
					}
				}
				return Response.bytes(("message queued for " + devices.size() + " devices").getBytes(), "text/plain");
			}
		});
	}
}
