/*
 * Empty public class; declares no fields or methods of its own.
 */
package com.zendelix.internal.geoid;

public class ExternalSynthetic1 {
}
