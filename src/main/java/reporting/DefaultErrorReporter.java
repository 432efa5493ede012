package reporting;

public class DefaultErrorReporter implements ErrorReporter {
}
