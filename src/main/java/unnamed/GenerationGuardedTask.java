/*
 * Wraps a callback so it runs only while the controller still has the generation captured at
 * construction and still has an activity.
 */
package unnamed;

public final class GenerationGuardedTask implements Runnable {

    public final WarpProcessManager controller;

    public final int generation;

    public final Runnable callback;

    public GenerationGuardedTask(WarpProcessManager controller, int generation, Runnable callback) {
        this.controller = controller;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only the generation comparison holds the controller's lock; the callback itself runs
        // outside it.
        synchronized (controller) {
            if (generation != controller.generation) {
                return;
            }
        }
        if (controller.activity != null) {
            callback.run();
        }
    }
}
