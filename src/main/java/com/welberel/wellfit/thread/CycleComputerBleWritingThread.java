/*
 * Runs a background thread that paces BLE writes to the cycle computer. It writes at most one
 * frame per second and only while the handler reports a connection. Ordinary frames wait in a FIFO
 * queue, while C0 frames go to a separate short list that is read only when that queue is empty.
 * The queues are changed only through synchronized methods, and mLastTime, which holds the time of
 * the last actual write, drives the pacing.
 */
package com.welberel.wellfit.thread;

import com.welberel.wellfit.handler.BleCycleComputerHandler;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DebugUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class CycleComputerBleWritingThread extends Thread {
	final String TAG = "Welberel/CycleComputerBleWritingThread";
	
	/**
	 * Both delays are 1000 ms, so whichever branch is taken, the next write waits at least one
	 * second after the previous one.
	 */
	public static final int sendToMeterDelayTime = 1000;	
	public static final int sendToMeterInRidingDelayTime = 1000;
	private final int THREAD_DELAY = 20;
	
	private boolean mThreadRunning = false;
	private BleCycleComputerHandler mBleCycleComputerHandler;
	private Date mLastTime = new Date();
	private Queue<byte[]> mQueue = new LinkedList<byte[]>();	
	private LinkedList<byte[]> mc0LinkedList = new LinkedList<byte[]>();
	
	public CycleComputerBleWritingThread(BleCycleComputerHandler bleCycleComputerHandler) {
		mBleCycleComputerHandler = bleCycleComputerHandler;
	}
	
	public synchronized void enqueue(byte[] buffer) {
		try {
			mQueue.add(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ordinary queued frames always go before C0 frames. Returns null when both are empty.
	 */
	public synchronized byte[] dequeue() {
		if(mQueue.size() > 0) return mQueue.poll();
		else return mc0LinkedList.poll();
	}
	
	@Override
	public void run() {
		DebugUtil.d(TAG,"CycleComputerBleWritingThread Says: Hi!");
		
		while (mThreadRunning) {
			try {	
				Date curdate = new Date();
				
				if(mQueue.size() != 0) {
					if((curdate.getTime() - mLastTime.getTime()) < sendToMeterInRidingDelayTime) {
						Thread.sleep(THREAD_DELAY);
						continue;
					}
				}
				else if((curdate.getTime() - mLastTime.getTime()) < sendToMeterDelayTime ) {					
					DebugUtil.d(TAG, "Send to meter delay " + sendToMeterDelayTime + "ms, mQueue.size = " + mQueue.size());
					Thread.sleep(THREAD_DELAY);
					continue;					
				}
				
				// While disconnected, nothing is dequeued, so frames pile up and are sent one per
				// second after the connection returns.
				if(mBleCycleComputerHandler.isConnected()) {
					byte[] data = dequeue();
					if(data != null) {
						DebugUtil.e(TAG, "From_ANDROID_SEND = " + ByteUtil.toString(data));
						mBleCycleComputerHandler.writeCharacteristic(data);
						// Only an actual write moves the timestamp, so after an idle spell the
						// next frame goes out at once.
						mLastTime = curdate;
					}
				}
								
				Thread.sleep(THREAD_DELAY);
			}
			catch (Exception e) {
				DebugUtil.e(TAG, "RidingDataThread" + " BAD : " + e.getMessage());
				e.printStackTrace();
				stopThread();
			}
		} 
		
		DebugUtil.d(TAG,"CycleComputerBleWritingThread Says: Bye!");
	}

	/**
	 * The flag must be set before start(), or the loop could see false and exit straight away.
	 */
	public void startThread(){
		mThreadRunning = true;
		start();
	}
	
	public void stopThread() {
		mThreadRunning = false;
		interrupt();
	}
	
	public synchronized void clearAllQueue() {
		mQueue.clear();
		mc0LinkedList.clear();
	}
	
	public synchronized void forDoLapClearQueue() {
		Queue<byte[]> queue = mQueue;
		if (queue != null) {
			queue.peek();
		}
	}

	/**
	 * Example: with two frames waiting, a third call clears both and adds the new one, leaving
	 * one. With one frame waiting, the new frame is appended, leaving two.
	 */
	public synchronized void enqueueC0(byte[] buffer) {
		try {
			//Remove the C0 data of last second
			if(mc0LinkedList != null && mc0LinkedList.size() > 1) mc0LinkedList.clear();
			
			mc0LinkedList.add(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
