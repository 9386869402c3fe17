/*
 * Links one stream statistics lookup to an item of Audio541137. Results are handed on to
 * showTrackInfo, and a failing URL is kept in lastFailedUrl.
 */
package com.mivorio.dev842139.app982428;

final class Audio541137StreamInfoListener implements ShoutcastTask.ResultListener {

	final Audio541137 audio;
	final AudioItem item;
	
	Audio541137StreamInfoListener(Audio541137 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    } 

    @Override
    public final void onResult(ShoutcastInfo fileInfo)
    {
    	// Passes on the file info together with the item this listener was made for.
    	audio.showTrackInfo(item, fileInfo);
    }

    //remembers the url when the lookup failed
	@Override
	public final void onError(String url, final int status) {
		// Only statuses -3 and -1 record the url; a later one overwrites an earlier one, and other
		// statuses are ignored.
		switch (status){
			// The default label comes first but only matches statuses other than -3 and -1; the
			// order of labels does not change which case runs.
			default:
				break;
			case -3:
			case -1:
				audio.lastFailedUrl = url;
				break;
		}
	}

}
