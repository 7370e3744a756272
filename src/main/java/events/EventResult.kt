/*
 * Holds one value, which may be null, in a read-only property.
 */
package events

class EventResult(val value: Any?)
