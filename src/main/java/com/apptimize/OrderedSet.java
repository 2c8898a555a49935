/*
 * Declares a final TreeSet subtype that adds no members or behavior.
 */
package com.apptimize;

import java.util.TreeSet;

final class OrderedSet extends TreeSet {
}
