package com.mivorio.dev842139.app982428;

final class Audio541137$16 implements ShoutcastTask.ResultListener {

	final Audio541137 this$0;
	final AudioItem val$a;
	
	Audio541137$16(Audio541137 audio541137, final AudioItem item){
        this$0 = audio541137;
        val$a = item;
    } 

    @Override
    public final void onResult(ShoutcastInfo fileInfo)
    {
    	// Passes on the file info together with the item this listener was made for.
    	this$0.showTrackInfo(val$a, fileInfo);
    }

    //remembers the url when the lookup failed
	@Override
	public final void onError(String url, final int status) {
		// Only statuses -3 and -1 record the url; a later one overwrites an earlier one, and other
		// statuses are ignored.
		switch (status){
			default:
				break;
			case -3:
			case -1:
				this$0.lastFailedUrl = url;
				break;
		}
	}

}
