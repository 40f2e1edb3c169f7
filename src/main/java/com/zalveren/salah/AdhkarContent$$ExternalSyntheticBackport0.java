/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalveren.salah;

public final /* synthetic */ class AdhkarContent$$ExternalSyntheticBackport0 {
}
