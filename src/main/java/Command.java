//******************************************************************************
//******************************************************************************
//******************************************************************************
// One slot of R2D's command queue; queueCommand overwrites its fields.
public class Command {
	public int kind;
	public int x;
	public int y;

	//******************************************************************************
	public Command (int kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		}
	} //Command
