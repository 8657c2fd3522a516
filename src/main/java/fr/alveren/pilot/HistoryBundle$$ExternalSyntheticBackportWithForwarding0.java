/*
 * An empty public final class declaring no fields or methods.
 */
package fr.alveren.pilot;

public final class HistoryBundle$$ExternalSyntheticBackportWithForwarding0 {
}
