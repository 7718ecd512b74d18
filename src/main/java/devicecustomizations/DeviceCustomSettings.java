package devicecustomizations;

/**
 * How lists load images on this device: a device low on memory pauses loading while a list scrolls;
 * every device pauses while it flings.
 */
public class DeviceCustomSettings {

	public static boolean getPauseImageLoadingOnScroll() {
		return CustomConstants.lowMemoryDevice;
	}

	public static boolean getPauseImageLoadingOnFling() {
		return true;
	}
}
