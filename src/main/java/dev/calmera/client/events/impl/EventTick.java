package dev.calmera.client.events.impl;

/**
 * Posted once per client tick.
 */
public class EventTick {
}
