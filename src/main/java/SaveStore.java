import javax.microedition.rms.RecordStore;

/**
 * Keeps a save as one 450-byte record in record store slot 1.
 */
public final class SaveStore
{
    // store reference
    RecordStore store;
        
    String storeName = "";
    
    byte[] buffer;
    
    // read and write position in the buffer
    int pos =  0;
    
    // 0 closed, 1 reading, 2 writing
    byte mode = 0;
    
    int capacity = 450;
    
    int recordCount;

    public SaveStore( String storeName )
    {
        this.storeName = storeName;

        buffer = new byte[ capacity ];

    }
    
    // switch to reading, read the first record into the buffer
    final public int openForRead()
    {
        mode = 1;
        pos = 0;
        
        try
        {
            store = RecordStore.openRecordStore( storeName, true );
            
            // get the number of records available
            recordCount = store.getNumRecords();
            
            // Record ids start at 1; the first record is read into the buffer, and a record longer
            // than the buffer throws and returns -1.
            if ( recordCount > 0) store.getRecord( 1, buffer, 0 );
        }
        catch ( Exception e )
        {
            return -1;
        }
        
        return recordCount;
    }
    
    // switch to writing; commit stores the buffer
    public final int openForWrite()
    {
        mode = 2;
        pos = 0;
        
        try
        {
            store = RecordStore.openRecordStore( storeName, true );
            recordCount = store.getNumRecords();
        }
        catch ( Exception e )
        {
            return -1;
        }
        
        return recordCount;
    }
    
    final public boolean commit()
    {
        if ( mode == 2 )
        {
            try
            {
                // The whole buffer is always written, so the record is always 450 bytes.
                if ( recordCount == 0 )
                {
                    store.addRecord( buffer, 0, buffer.length );
                }
                else
                {
                    store.setRecord( 1, buffer, 0, buffer.length );
                }
                
                // The store stays open after a read; only a write commit closes it.
                store.closeRecordStore();
            }
            // write failed: the store is closed and the mode reset all the same
            catch ( Exception e )
            {
                try { store.closeRecordStore(); } catch ( Exception ce ) {}
                mode = 0;
                return false;
            }
        }

        // A commit in read mode just resets the mode and reports success.
        mode = 0;
        return true;
    }
    
    // read the next byte
    public final byte readByte()
    {
        // Reads past the end give 0 and writes past it are dropped, with no error.
        if ( pos >= capacity ) return 0;
        return buffer[pos++];
    }
    
    public final void writeByte( byte w )
    {
        if ( pos >= capacity ) return;
        buffer[ pos++ ] = w;
    }

}
