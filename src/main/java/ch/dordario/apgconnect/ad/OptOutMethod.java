package ch.dordario.apgconnect.ad;

/** Decides the opt-out: the system's limit-ad-tracking setting, or the app's setManualOptout. */
public enum OptOutMethod {
	OPERATING_SYSTEM, MANUAL
}
