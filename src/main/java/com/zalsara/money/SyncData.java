package com.zalsara.money;

//format packet of data
public class SyncData {
  public static final char TYPE_DATA = 'D';
  public static final char TYPE_DATA_ZIP = 'd';
  public static final char TYPE_BACKUP = 'B';
  public static final char TYPE_FILE = 'F';
  public static final char TYPE_FILE_EXPORT = 'f';
  public static final int STATUS_CREATED = 0;
  public static final int STATUS_RECEIVED = 1;
  public static final int STATUS_FINISHED = 2;
  public long timeOrig;       //original (created, received) time
  public String queueName;    // gbaMoney
  public byte[] dataBytes;    //bytes exchange
  public char type;           // 'D'
  public int status;          //STATUS_CREATED

  public SyncData() {
    queueName = "";
    dataBytes = null;
    type = ' ';
    status = STATUS_CREATED;
  }
} //class SyncData
