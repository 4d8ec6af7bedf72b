package app.model;

/** Bus event: the NMEA (GPS) session should start. */
public final class EventGpsStart {}
