/*
 * Touches none of the owner's track fields, its task or its pending item, so whatever the owner
 * held before the failed lookup stays in place.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

/**
 * Runs when track info cannot be obtained. It closes dialog 3 and shows a long toast.
 */
final class Audio541136TrackInfoErrorRunnable
  implements Runnable
{
  final Audio541136 owner;
  
  Audio541136TrackInfoErrorRunnable(Audio541136 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
