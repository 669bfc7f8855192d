package unnamed;

public class ReservedSlot 
{
	public ReservedSlot() {	}
}
