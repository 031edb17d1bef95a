package ch.garnefen.watson.model;

import java.util.HashMap;

/**
 * The app's settings as the server sends them, kept as they come.
 */
public class AppSettings extends HashMap<String, Object> {
}
