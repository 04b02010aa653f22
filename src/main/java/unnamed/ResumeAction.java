/*
 * Zero-argument action that hands its block to the scope's platform handler through onStart and
 * returns Unit. The cast requires scope.platform to be a PlatformHandler.
 */
package unnamed;

import kotlin.Unit;
public final class ResumeAction extends LambdaBase implements SuspendSupplier {
    public final Block block;
    public final ScopeOwner scope;

    public ResumeAction(ScopeOwner scopeOwner, Block block) {
        super(0);
        this.scope = scopeOwner;
        this.block = block;
    }

    @Override
    public final Object invoke() {
        ((PlatformHandler) this.scope.platform).onStart(this.block);
        return Unit.INSTANCE;
    }
}
