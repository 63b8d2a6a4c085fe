package sins.richnews.creole;

import gate.creole.ExecutionException;
import gate.creole.SerialController;

/** A serial controller that runs its components over and over, forever. */
public class InfiniteLoopController extends SerialController {
    
    /* (non-Javadoc)
     * @see gate.creole.Executable#execute()
     */
    public void execute() throws ExecutionException {
        // Never returns normally. The loop ends only when a component's execution throws.
        while(true){
            super.execute();
        }
    }
    
} // InfiniteLoopController
