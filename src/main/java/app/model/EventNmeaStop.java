package app.model;

/** Bus event: the NMEA (GPS) session should stop. */
public final class EventNmeaStop {}
