/*
 * Makes the members of the Logging trait available throughout the settings package.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging

package object settings extends Logging {}
