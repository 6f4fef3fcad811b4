/*
 * Collects history bytes from the device and decodes them into history records along two paths.
 * add appends packet payloads to a byte list. getHistoryData, getHistorySubDataList and
 * getHistoryLapList read that list from offset 0 through a shared pointer, and each clears it when
 * done. addData pushes payloads into a 68-byte ring buffer instead; each time the buffer fills, up
 * to 17 four-byte samples are decoded and inserted through the DAO. For that path callers set the
 * sample count and parent id, call initSubDataIndex, and finish with doLastDataProcess to flush a
 * partial chunk.
 */
package com.welberel.wellfit.handler;

import com.welberel.wellfit.GetInfoApplication;
import com.welberel.wellfit.RingBuffer.CircularFifoBuffer;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.HistoryLap;
import com.welberel.wellfit.entity.HistorySubData;
import com.welberel.wellfit.util.ByteUtil;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDataHandler {

	final String	TAG	= "Welberel/HistoryDataHandler";
	
	/**
	 * Read position into buffer; each readBufferOffsetN call advances it by N, and every parse
	 * method restarts it at 0.
	 */
	private int pointer = 0;
    private List<Byte> buffer = new ArrayList<Byte>();
    /**
     * Holds 68 bytes, exactly 17 samples of 4 bytes each, before a chunk is decoded.
     */
    private CircularFifoBuffer dataBuffer = new CircularFifoBuffer(68);
    /**
     * Snapshot of dataBuffer taken just before it is cleared; the ring-buffer readers index into
     * this array, not into the live buffer.
     */
    private Object[] dataByteArray = new Object[68];
    private int pointer2 = 0;
    /**
     * Index given to the next stored sample; it carries over between chunks so numbering stays
     * continuous across one download.
     */
    private int subDataIndex = 1;
    /**
     * Expected sample count; decoding stops once subDataIndex passes it, so while it is 0 nothing
     * is stored.
     */
    private int dataSize = 0;
    /**
     * Parent id stamped onto each stored sample; it stays -1 until setSubDataSuperID is called.
     */
    private long subDataSuperID = -1;
    
    /**
     * Bytes 0 to 2 of each packet are skipped, so only the payload from index 3 on accumulates; a
     * packet of 3 bytes or fewer adds nothing.
     */
    public synchronized void add(byte[] bytes){
        for(int i=0;i<bytes.length;i++){
            if(i>2){
                buffer.add(bytes[i]);
            }
        }
    }
    
    public synchronized void addData(byte[] bytes){
    	DebugUtil.d(TAG, "HISTORY DATA BYTES Watch Index= " +
            	   (ByteUtil.toInt(bytes[1],bytes[2])));
    	
        // Bytes 1 and 2 are used only for the log line. A chunk is decoded in mid-packet as soon
        // as the 68th byte lands, so the rest of the same packet starts the next chunk.
        for(int i=0;i<bytes.length;i++){
            if(i>2){
                dataBuffer.add(bytes[i]);
                
                //The the size of buffer is full, do process!!
                if (dataBuffer.isFull()) {
                	// Copy out before clearing, since the decoder reads dataByteArray after the
                	// ring buffer has been emptied.
                	dataByteArray = dataBuffer.toArray();
                	dataBuffer.clear();
                	getHistorySubDataUseRingBuffer();
                }
            }
        }
    }
    
    /**
     * Decodes a 32-byte summary block. Each if compares pointer with the offset that the reads
     * before it have reached, so on a full buffer every branch runs in order. A buffer shorter
     * than the fields being read makes buffer.get throw.
     */
    public HistoryData getHistoryData(){ 
        pointer = 0;
        HistoryData data = new HistoryData();

        if(pointer==0){
        	data.setStartRidingTime(readBufferOffset4());
        	DebugUtil.d(TAG, "Starting Riding Time = " + data.getStartRidingTime());
        	DebugUtil.d(TAG, "20160321DEBUG Date = " +
        			this.toDateString(DateUtil.toStartRidingDate((int)data.getStartRidingTime())));
        }
        if(pointer==4){
        	data.setDataSize(readBufferOffset2());
        	
        	DebugUtil.d(TAG, "Data Size = " + data.getDataSize());
        	DebugUtil.d(TAG, "mUploadDataSize Data Size = " + data.getDataSize());
        }
        if(pointer==6){
        	data.setLapSize(readBufferOffset1());
        	DebugUtil.d(TAG, "20160321DEBUG Lap Size = " + data.getLapSize());
        }
        if(pointer==7){
        	// Bytes 7 to 9 hold calories in units of 100; for example, a stored 12 becomes 1200.
        	data.setCalory(readBufferOffset3() * 100);
        	DebugUtil.d(TAG, "20160321DEBUG Calory = " + data.getCalory());
        }
        if(pointer==10){
        	data.setTimeInTargetZone(readBufferOffset3());
        	DebugUtil.d(TAG, "20160321DEBUG Time In Target Zone = " + data.getTimeInTargetZone());
        }
        if(pointer==13){
        	data.setTimeOutTargetZone(readBufferOffset3());
        	DebugUtil.d(TAG, "20160321DEBUG Time Out Target Zone = " + data.getTimeOutTargetZone());
        }
        if(pointer==16){
        	data.setAvgSpeed(readBufferOffset2());
        	DebugUtil.d(TAG, "20160321DEBUG Avg Speed = " + data.getAvgSpeed());
        }
        if(pointer==18){
        	data.setMaxSpeed(readBufferOffset2());
        	DebugUtil.d(TAG, "20160321DEBUG Max Speed = " + data.getMaxSpeed());
        }
        if(pointer==20){
        	data.setAvgRPM(readBufferOffset1());
        	DebugUtil.d(TAG, "20160321DEBUG Avg RPM = " + data.getAvgRPM());
        }
        if(pointer==21){
        	data.setMaxRPM(readBufferOffset1());
        	DebugUtil.d(TAG, "20160321DEBUG Max RPM = " + data.getMaxRPM());
        }
        if(pointer==22){
        	data.setAvgHR(readBufferOffset1());
        	DebugUtil.d(TAG, "20160321DEBUG Avg HR = " + data.getAvgHR());
        }
        if(pointer==23){
        	data.setMaxHR(readBufferOffset1());
        	DebugUtil.d(TAG, "20160321DEBUG Max HR = " + data.getMaxHR());
        }
        if(pointer==24){
        	// Bytes 24 to 27 hold distance in units of 10, followed by four bytes of riding time
        	// ending at offset 31.
        	data.setDist(readBufferOffset4() * 10);
        	DebugUtil.d(TAG, "20160321DEBUG DIST = " + data.getDist());
        }
        if(pointer==28){
            data.setRidingTime(readBufferOffset4());
            DebugUtil.d(TAG, "20160321DEBUG Riding Time = " + data.getRidingTime());
        }
        
        // Clears both buffers, so the bytes must be added again before any other parse.
        reset();
        return data;
    }
    
    /**
     * Reads dataSize four-byte samples from the start of buffer and numbers them 1 to dataSize.
     * Each sample is a two-byte value then two one-byte values, logged as speed, RPM and HR. Java
     * evaluates constructor arguments left to right, which keeps the pointer reads in byte order.
     */
    public List<HistorySubData> getHistorySubDataList(int dataSize){ 
        pointer = 0;
        int Index = 0;
        List<HistorySubData> list = new ArrayList<HistorySubData>();
        while(Index<dataSize){
            HistorySubData data = new HistorySubData(++Index, readBufferOffset2(), 
                    readBufferOffset1(), readBufferOffset1());
            
            // just for debug
            DebugUtil.d(TAG, "[Data] INDEX = " + data.getIndex());
            DebugUtil.d(TAG, "SPD   = " + data.getSpeed());
            DebugUtil.d(TAG, "RPM   = " + data.getRPM());
            DebugUtil.d(TAG, "HR    = " + data.getHR());
            DebugUtil.d(TAG, "-------------------------------");
            
            list.add(data);
        }
        reset();
        return list;
    }
    
    /**
     * Each lap takes 29 bytes, read in order from offset 0: three 3-byte fields, two 2-byte
     * fields, four 1-byte fields, then four more 3-byte fields. Distance is multiplied by 10,
     * while calories use integer division by 10, so a stored 127 becomes 12.
     */
    public List<HistoryLap> getHistoryLapList(int lapLength){ 
        pointer = 0;
        int lapCount = 0;
        List<HistoryLap> list = new ArrayList<HistoryLap>();
        
        // The list is copied into an array only so it can be logged as a byte string.
        byte[] bb = new byte[this.buffer.size()];
        for (int i = 0; i < this.buffer.size(); i++) bb[i] = this.buffer.get(i);
        DebugUtil.d(TAG, "DEBUG DOWNLOAD HISTORY LAP BUFFER BYTES = " + ByteUtil.toString(bb));
        
        while(lapCount<lapLength){
            HistoryLap lap = new HistoryLap();
            lap.setIndex(++lapCount);
            lap.setTime(readBufferOffset3());
            lap.setDistance(readBufferOffset3() * 10);
            lap.setRidingTime(readBufferOffset3());
            lap.setAvgSpeed(readBufferOffset2());
            lap.setMaxSpeed(readBufferOffset2());
            lap.setAvgRPM(readBufferOffset1());
            lap.setMaxRPM(readBufferOffset1());
            lap.setAvgHR(readBufferOffset1());
            lap.setMaxHR(readBufferOffset1());
            lap.setPedalRevolution(readBufferOffset3()); // set this int value to Int, because the Unsigned Int is not in Java language.
            lap.setCalory(readBufferOffset3() / 10);
            lap.setTimeInTargetZone(readBufferOffset3()); // set this int value to Int, because the Unsigned Int is not in Java language.
            lap.setTimeOutTargetZone(readBufferOffset3()); // set this int value to Int, because the Unsigned Int is not in Java language.
            lap.setPauseTime(-999L); // default is -999
            list.add(lap);
            
         	// for debug
            DebugUtil.d(TAG, "[Lap] INDEX = " + lap.getIndex());
            DebugUtil.d(TAG, "TIME = " + lap.getTime());
            DebugUtil.d(TAG, "DISTANCE = " + lap.getDistance());
            DebugUtil.d(TAG, "RIDING_TIME = " + lap.getRidingTime());
            DebugUtil.d(TAG, "AVG_SPD = " + lap.getAvgSpeed());
            DebugUtil.d(TAG, "MAX_SPD = " + lap.getMaxSpeed());
            DebugUtil.d(TAG, "AVG_RPM = " + lap.getAvgRPM());
            DebugUtil.d(TAG, "MAX_RPM = " + lap.getMaxRPM());
            DebugUtil.d(TAG, "AVG_HR = " + lap.getAvgHR());
            DebugUtil.d(TAG, "MAX_HR = " + lap.getMaxHR());
            DebugUtil.d(TAG, "PedalRevolution = " + lap.getPedalRevolution());// pedal revolution in this lap
            DebugUtil.d(TAG, "Calory = " + lap.getCalory());
            DebugUtil.d(TAG, "TimeInTargetZone = " + lap.getTimeInTargetZone());
            DebugUtil.d(TAG, "TimeOutTargetZone = " + lap.getTimeOutTargetZone());
            DebugUtil.d(TAG, "-------------------------------");
        }
        
        reset();
        return list;
    }
    
    private void delay(){
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {}
        
    }
    
    /**
     * Clears the byte list, its pointer and the ring buffer, but leaves subDataIndex, dataSize and
     * the parent id as they were.
     */
    public void reset(){
        buffer.clear();
        pointer = 0;
        
        dataBuffer.clear();
    }
    
    /**
     * Truncates buffer to its first sendValue * 4216 bytes; for example, sendValue 2 keeps indices
     * 0 to 8431, and a start at or beyond the size removes nothing.
     */
    public void resetSomeBlock(int sendValue){

    	int start = sendValue * 4216;
    	// Remove from the end so that every element from start onward is dropped
    	for (int i = buffer.size() - 1; i >= start && i >= 0; i--) {
    		buffer.remove(i);
    	}//end for
    }
    
    /**
     * Consumes four bytes at pointer and combines them through ByteUtil.toInt; the argument order
     * fixes the read order.
     */
    private int readBufferOffset4(){
        return ByteUtil.toInt(buffer.get(pointer++),buffer.get(pointer++),buffer.get(pointer++), buffer.get(pointer++));
    }
    
    private int readBufferOffset3(){
        return ByteUtil.toInt(buffer.get(pointer++),buffer.get(pointer++),buffer.get(pointer++));
    }
    
    private int readBufferOffset2(){
        return ByteUtil.toInt(buffer.get(pointer++),buffer.get(pointer++));
    }
    
    private int readBufferOffset1(){
        return ByteUtil.toInt(buffer.get(pointer++));
    }
    
    private String toDateString(Date date) {
		String format = "yyyy/MM/dd HH:mm:ss";
		SimpleDateFormat formater = new SimpleDateFormat(format);
		return formater.format(date);
    }

    /**
     * Decodes the snapshot in dataByteArray from offset 0. It stops after 17 samples, when fewer
     * than 4 bytes remain, or when subDataIndex passes dataSize. With dataSize 40, the first chunk
     * stores samples 1 to 17, the second 18 to 34, and the final partial chunk from
     * doLastDataProcess stores 35 to 40.
     */
    public synchronized void getHistorySubDataUseRingBuffer(){ 
    	int HistoryDataSize = 17;
        pointer2 = 0;
        
        // The DAO is built on the current activity held by the application class, and each sample
        // is inserted separately.
        HistorySubDataDao dao = new HistorySubDataDao(GetInfoApplication.getCurrentActivity());
        
        int Index = 0;
        while(Index<HistoryDataSize){
        	
        	//Check if fewer than four bytes remain in the data buffer, then break!!
        	if ((pointer2 + 4) > dataByteArray.length) {
        		break;
        	}
        	
        	//Check if the index is over the real data size, then break!
        	//The below size accumulate one by one!
        	if (subDataIndex > dataSize) {
        		DebugUtil.d(TAG, "RingBuffer Result Index over real data size, so do break.");
        		break;
        	}
        	
            HistorySubData data = new HistorySubData(subDataIndex, readBufferOffset2UseRingBuffer(), 
                    readBufferOffset1UseRingBuffer(), readBufferOffset1UseRingBuffer());
            
            data.setSuperId(subDataSuperID);
            dao.insert(data);
                        
            //Next sub data step
            subDataIndex++;
            Index++;
            
            // just for debug
            DebugUtil.d(TAG, "RingBuffer [Data] INDEX = " + data.getIndex());
            DebugUtil.d(TAG, "RingBuffer SPD   = " + data.getSpeed());
            DebugUtil.d(TAG, "RingBuffer RPM   = " + data.getRPM());
            DebugUtil.d(TAG, "RingBuffer HR    = " + data.getHR());
            DebugUtil.d(TAG, "RingBuffer -------------------------------");
        }
    }
    
    private int readBufferOffset2UseRingBuffer(){
        // Elements come back from the ring buffer as Objects, so each is turned back into a byte
        // by parsing its string form.
        return ByteUtil.toInt(Byte.valueOf(dataByteArray[pointer2++].toString()),
        		Byte.valueOf(dataByteArray[pointer2++].toString()));
    }
    
    private int readBufferOffset1UseRingBuffer(){
        return ByteUtil.toInt(Byte.valueOf(dataByteArray[pointer2++].toString()));
    }
    
    /**
     * Call before a new download so that stored samples start again at index 1.
     */
    public void initSubDataIndex() {
    	this.subDataIndex = 1;
    }
    
    /**
     * Decodes whatever is left in the ring buffer after the last addData call; a leftover of fewer
     * than 4 bytes stores nothing.
     */
    public void doLastDataProcess() {
    	dataByteArray = dataBuffer.toArray();
    	dataBuffer.clear();
    	getHistorySubDataUseRingBuffer();
    }
    
    public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public void  setSubDataSuperID(long id) {
		this.subDataSuperID = id;
	}

}
