/*
 * A first-in first-out queue of short sample arrays. Every call holds the object's monitor, and
 * all calls except size also hold samplesLock. poll removes the oldest array, or returns null when
 * the queue is empty.
 */
package com.newland.mobjack.reader;

import java.util.ArrayList;
import java.util.List;

final class SampleQueue {
	private List samples;
	private Object samplesLock;
	public SampleQueue() {
		samplesLock = new Object();
		samples = new ArrayList();
	}

	public synchronized void enqueue(short[] d) {
		synchronized (samplesLock) {
			samples.add(d);
		}
	}

	public synchronized short[] poll() {
        short[] result = null;
        synchronized (samplesLock){
            if(!samples.isEmpty()){
                result = (short[])samples.remove(0);
            }
        }
        return result;
	}
	
	public synchronized void clear(){
		synchronized (samplesLock) {
			samples.clear();
		}
	}
	
	public synchronized int size(){
		return samples != null ? samples.size(): 0;
	}
}
