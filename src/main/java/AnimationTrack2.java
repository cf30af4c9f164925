import javax.microedition.m3g.AnimationController;

public final class AnimationTrack2
{
	public Scene3D	owner;
	public AnimationController	controller;

	public int	duration;
	public int	start, end;


	public AnimationTrack2( Scene3D owner, AnimationController controller, int duration )
	{
		this.owner = owner;
		this.controller = controller;
		this.duration = duration;
	}


	public final void setSpeed( float speed, int worldTime )
	{
		// The controller runs on the scene's local time, as in seekTo
		controller.setSpeed( speed, worldTime - owner.timeOffset );
	}


	public final void setWeight( float weight )
	{
		controller.setWeight( weight );
	}


	/**
	 * targetTime is world time. With fullReset the interval becomes 0 to 0, which isFinished
	 * treats as never ending.
	 */
	public final void seekTo( int targetTime, boolean fullReset )
	{
		// Convert to the scene's local time
		targetTime -= owner.timeOffset;

		// Restart the sequence at the given time
		controller.setPosition( 0.0f, targetTime );

		// Choose interval to play, depending on whether we want to rewind to the beginning
		if ( fullReset )
		{
			// Rewind to the beginning of the clip
			start = 0;
			end = 0;
		}
		else
		{
			// Play from the given time for the track's duration
			start = targetTime;
			end = start + duration;
		}

		// Ensure interval is not invalid
		if ( start > end )
		{
			// Only reached when duration is negative; this keeps the interval at least 1 long.
			end = start + 1;
		}

		// Apply playback range to controller
		controller.setActiveInterval( start, end );
	}


	public final boolean isFinished( int targetTime )
	{
		targetTime -= owner.timeOffset;
		// end 0 means open-ended, including a non-reset seek where start + duration comes to 0.
		return ( end != 0 ) && ( targetTime >= end );
	}
}
