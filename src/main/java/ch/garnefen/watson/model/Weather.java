package ch.garnefen.watson.model;

import java.util.HashMap;

/**
 * The weather as the server sends it, kept as it comes.
 */
public class Weather extends HashMap<String, Object> {
}
