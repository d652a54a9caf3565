// Stand-in for the hosting platform: stops an operation to ask the user; the answer comes back
// in the option variable "interactionconfirmresult".
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {
    private final InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(sponsor);
        this.interactionContext = interactionContext;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
