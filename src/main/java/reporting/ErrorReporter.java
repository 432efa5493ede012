package reporting;

/**
 * Reports errors; SuppressionStrategy.createReporter hands one out.
 */
public interface ErrorReporter {
}
