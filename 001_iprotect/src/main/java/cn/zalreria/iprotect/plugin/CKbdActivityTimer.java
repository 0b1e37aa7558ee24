package cn.zalreria.iprotect.plugin;

class CKbdActivityTimer implements Runnable {
    
	final CKbdActivity activity;
	
	CKbdActivityTimer(CKbdActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Posts message 10001 to the activity's handler at doubling intervals
	 * until the interval reaches 300 ms.
	 */
	public void run() {
		long before = System.currentTimeMillis();
		long time = 10;
		
		while(time < 300){
			
			long now = System.currentTimeMillis();
			
			// Elapsed time is measured from the start, not from the last post, so posts land near
			// 10, 30, 70, 150 and 310 ms, five in all.
			if( now - before < time - 5 ){
				
				try {
					Thread.sleep(time);
					continue;
				} catch (InterruptedException ie) {
						
				}
			
			}
			
			time += time;

			this.activity.mainHandler.sendEmptyMessage(10001);
		}
	}
}
