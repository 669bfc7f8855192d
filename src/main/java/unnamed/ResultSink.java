package unnamed;

public interface ResultSink {

	void onEngineError(int code);

}
