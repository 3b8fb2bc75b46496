/*
 * Runnable that passes its coordinator and task to one of two static LexiconReviewCoordinator
 * runners chosen by variant: 0 selects runMainGuarded, and any other value selects runMainDelayed.
 */
package ai.welratec.typeless2;

public final class CoordinatorTask implements Runnable
{
	public final int variant;
	public final LexiconReviewCoordinator coordinator;
	public final Runnable task;

	public CoordinatorTask(LexiconReviewCoordinator coordinator, Runnable task, int variant)
	{
		this.coordinator = coordinator;
		this.task = task;
		this.variant = variant;
	}

	@Override
	public final void run()
	{
		switch (variant)
		{
			case 0:
				LexiconReviewCoordinator.runMainGuarded(coordinator, task);
				break;
			default:
				LexiconReviewCoordinator.runMainDelayed(coordinator, task);
		}
	}
}
