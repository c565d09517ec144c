/*
 * Pairs a directory with its list of ChunkPart entries and counts the entries listed in that
 * directory, giving zero when the file is null or cannot be listed.
 */
package com.peltanor.data.logging;

import java.io.File;
import java.util.List;

public class UploadBatch{
    public File file;
    public List<ChunkPart> chunkParts;
    public UploadBatch(File file, List<ChunkPart> chunkParts){
        this.file = file;
        this.chunkParts = chunkParts;
    }

    public int getFileCount(){
        if(file != null && file.listFiles()!=null){
            return (file.listFiles()).length;
        }
        else{
            return 0;
        }
    }

    public boolean hasFiles(){
        return file!=null && file.listFiles()!=null && file.listFiles().length>0;
    }
}
