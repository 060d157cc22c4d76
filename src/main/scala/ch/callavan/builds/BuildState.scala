/*
 * Enumerates three build outcomes: successful, failed, or still in progress.
 */
package ch.callavan.builds

enum BuildState:
  case Successful, Failed, InProgress
