package ch.dordario.apgconnect;

/** A part of the SDK driven by APGSDKManager on the SDK thread. */
public interface SdkManager {
	boolean isEnabled();

	void enable();

	void pause();

	void resume();

	void onPermissionChanged();
}
