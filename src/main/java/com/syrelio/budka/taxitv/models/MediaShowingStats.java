package com.syrelio.budka.taxitv.models;

/**
 * Mutable counters of successful and failed showings, each with the time of the last one.
 * MediaItem keeps one instance for before display and one for after, and stamps times in epoch
 * seconds.
 */
public class MediaShowingStats {

	public int succeededShowingCount;
	public int failedShowingCount;

	public long lastSucceededShowingTime;
	public long lastFailedShowingTime;

	public MediaShowingStats() {}

	public MediaShowingStats(int succeededShowingCount,
			int failedShowingCount,
			long lastSucceededShowingTime,
			long lastFailedShowingTime) {

		this.succeededShowingCount = succeededShowingCount;
		this.failedShowingCount = failedShowingCount;
		this.lastSucceededShowingTime = lastSucceededShowingTime;
		this.lastFailedShowingTime = lastFailedShowingTime;
	}
}
