package unnamed;

public class ChannelSet 
{
	
	private BigNumber primaryBc;
	private BigNumber secondaryBc;
	private BigNumber tertiaryBc;
	private BigNumber quaternaryBc;
	private BigNumber quinaryBc;
	private BigNumber senaryBc;
	private BigNumber septenaryBc;
	private BigNumber octonaryBc;

	public boolean flagged;
	
	public ChannelSet(BigNumber c1, BigNumber c2, BigNumber c3, BigNumber c4, BigNumber c5, BigNumber c6, BigNumber c7, BigNumber c8) 
	{
		this.primaryBc = c1;
		if ((c3.compareTo(BigNumber.zero)) == 0)
		{
	        this.secondaryBc = c2;
			this.tertiaryBc = BigNumber.zero;
			this.quaternaryBc = BigNumber.zero;
			this.quinaryBc = BigNumber.zero;
			this.senaryBc = BigNumber.zero;
			this.septenaryBc = BigNumber.zero;
			this.octonaryBc = BigNumber.zero;
		    this.flagged = false;
		}
		else 
		{
		    this.secondaryBc = BigNumber.zero;
		    this.tertiaryBc = c3;
		    this.quaternaryBc = c4;
		    this.quinaryBc = c5;
		    this.senaryBc = c6;
		    this.septenaryBc = c7;
		    this.octonaryBc = c8;
		    this.flagged = true;
		}
	}

	public BigNumber getPrimary() 
	{
		return this.primaryBc;
	}

	public BigNumber getSecondary() 
	{
		return this.secondaryBc;
	}

	public BigNumber getTertiary() 
	{
		return this.quaternaryBc;
	}

	public BigNumber getQuaternary() 
	{
		return this.quinaryBc;
	}	

	public BigNumber getQuinary() 
	{
		return this.senaryBc;
	}

	public BigNumber getSenary() 
	{
		return this.septenaryBc;
	}	

	public BigNumber getSeptenary() 
	{
		return this.octonaryBc;
	}

	public boolean isFlagged() 
	{
		return this.flagged;
	}
}
