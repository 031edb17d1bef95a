/*
 * Event kinds; each one is posted as a numeric "type" field.
 */
package ch.dordario.apgconnect.events;

public enum EventType {
	PUBLISHER, GPS, AD
}
