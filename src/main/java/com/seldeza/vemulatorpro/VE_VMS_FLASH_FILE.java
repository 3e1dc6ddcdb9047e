/*
 * Holds one directory entry as VE_VMS_FLASH.getFileAt decodes it: its position in the directory,
 * its type, where it starts, its name and its size. The static getType maps a raw type byte to the
 * enum. The instance accessors read and replace the stored fields, and the copy constructor reads
 * through them.
 */
package com.seldeza.vemulatorpro;

class VE_VMS_FLASH_FILE {
    private VMS_FILE_TYPE type;
    private int startBlock;
    private String fileName;
    private int fileSize;
    private int headerBlock;
    private int fileIndex;

    enum VMS_FILE_TYPE {
        DATA,
        GAME,
        NULL,
        UNKNOWN
    }

    /**
     * Leaves every field null or 0; VE_VMS_FLASH.getFile returns such an object when no entries
     * are counted.
     */
    VE_VMS_FLASH_FILE(){}

    VE_VMS_FLASH_FILE(int ind, VMS_FILE_TYPE t0, int blk0, String fName, int size, int hd0){
        fileIndex = ind; type = t0; startBlock = blk0; fileName = fName; fileSize = size; headerBlock = hd0;
    }

    /**
     * Copies each field through the getters; the name string is shared, not duplicated.
     */
    VE_VMS_FLASH_FILE(VE_VMS_FLASH_FILE buf) {
        fileIndex = buf.getFileIndex(); type = buf.getType(); startBlock = buf.getStartBlock(); fileName = buf.getFileName(); fileSize = buf.getFileSize(); headerBlock = buf.getHeaderBlock();
    }

    static VMS_FILE_TYPE getType(int byteVal){
        // Masking lets a sign-extended byte match: -52 becomes 0xCC, which is GAME. 0x00 is NULL,
        // 0x33 is DATA, and any other value is UNKNOWN.
        byteVal&=0xff; //get all 8 bits
        if(byteVal==0x00)return VMS_FILE_TYPE.NULL;
        if(byteVal==0x33)return VMS_FILE_TYPE.DATA;
        if(byteVal==0xCC)return VMS_FILE_TYPE.GAME;

        return VMS_FILE_TYPE.UNKNOWN;
    }

    VMS_FILE_TYPE getType(){
        return type;
    }

    int getStartBlock(){
        return startBlock;
    }

    String getFileName() {
        return(fileName);
    }

    int getFileSize() {
        return fileSize;
    }

    private int getHeaderBlock(){
        return headerBlock;
    }

    private int getFileIndex(){
        return fileIndex;
    }

    void setType(VMS_FILE_TYPE type) {
        this.type = type;
    }

    void setStartBlock(int startBlock) {
        this.startBlock = startBlock;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    void setHeaderBlock(int headerBlock) {
        this.headerBlock = headerBlock;
    }

    void setFileIndex(int fileIndex) {
        this.fileIndex = fileIndex;
    }
}
