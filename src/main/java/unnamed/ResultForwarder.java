package unnamed;

public class ResultForwarder 
{
	private ResultSink delegate;
	
	public ResultForwarder(ResultSink m) {
		this.delegate = m;
	}
	
	public ResultSink getDelegate() {
		return this.delegate;
	}

	public void forward(int param) {
		this.delegate.onEngineError(param);		
	}

}
