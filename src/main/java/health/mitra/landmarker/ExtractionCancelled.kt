/*
 * Exception thrown to signal that a landmark extraction was cancelled.
 */
package health.mitra.landmarker

class ExtractionCancelled : RuntimeException("cancelled")
