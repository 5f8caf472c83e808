/*
 * Scrambles an MP4 by DES-encrypting only its first 1 KB and copying the rest unchanged, and also
 * reverses that layout. encode writes a 4-byte length, then the encrypted header, then the raw
 * remainder. decode reads the length, decrypts that many bytes and copies the rest. The two must
 * therefore agree on header size, key and length encoding.
 */
package com.jalterel.weichen.des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class Mp4Maker {
    //文件拓展名
    public static final String FILE_EXT = "tmp4";
    
    
    /**
     * This is the header size: a 3000-byte file has its first 1024 bytes encrypted and the other
     * 1976 copied as they are.
     */
    public static final int LENGTH_M = 1024;//1kb
    
    
    public static final String VIDEO_KEY = "touch.com";
    

    /**
     * 对MP4文件进行加密
     * @param filename 原文件
     * @param newfile 期望生成文件，可为null
     * @throws Exception
     */
    public static void encode(String filename, String newfile) throws Exception {
       encode(new File(filename), newfile);
    }
    
    /**
     * 对MP4文件进行加密，只加密文件头
     * @param srcfile 原文件
     * @param newfile 期望生成文件，可为null
     * @throws Exception
     */
    public static void encode(File srcfile, String newfile) throws Exception {
           
        DESPlus dp = new DESPlus(VIDEO_KEY);
        String srcfileName = srcfile.getAbsolutePath();
        //期望生成文件为空时
        if(newfile == null) {
            // Replaces the extension after the last dot, so "/v/clip.mp4" becomes "/v/clip.tmp4";
            // with no dot, lastIndexOf gives -1, so the name is just "tmp4".
            newfile = srcfileName.substring(0, srcfileName.lastIndexOf(".")+1)+FILE_EXT;
        }

        //输入输出文件流
        InputStream is = new FileInputStream(srcfile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newfile);
            //计算文件头
            byte[] srcb = new byte[LENGTH_M];
            //文件不足1kb时只加密读到的部分
            byte[] tempb = dp.encrypt(Arrays.copyOf(srcb, Math.max(is.read(srcb), 0)));

            // decode uses this length prefix to know how many bytes to decrypt before the raw
            // remainder starts.
            fos.write(IntByte.int2byte(tempb.length));
            fos.write(tempb);

            //文件顺序拷贝
            byte[] b = new byte[LENGTH_M];
            int r = is.read(b);
            while (r > 0) {
                fos.write(b, 0, r);
                r = is.read(b);
            }
        } finally {
            is.close();
            if (fos != null) {
                fos.close();
            }
        }
        
    }
    
    /**
     * MP4文件解码
     * @param filename 加密的文件
     * @param newfile 解密后的文件，可为null
     * @throws Exception
     */
    public static void decode(String filename, String newfile) throws Exception {
        decode(new File(filename), newfile);
    }
    
    /**
     * MP4文件解码
     * @param srcfile 加密的文件
     * @param newfile 解密后的文件
     * @throws Exception
     */
    public static void decode(File srcfile, String newfile) throws Exception {
        DESPlus dp = new DESPlus(VIDEO_KEY);
        String srcfileName = srcfile.getAbsolutePath();
        //期望生成文件为空时
        if(newfile == null) {
            newfile = srcfileName.substring(0, srcfileName.lastIndexOf(".")+1)+"mp4";
        }

        //输入输出文件流
        InputStream is = new FileInputStream(srcfile);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(newfile);
            //计算文件头
            byte[] len = new byte[4];
            is.read(len);
            // Must read the same 4-byte form that encode wrote with IntByte.int2byte.
            int dl = IntByte.byte2int(len);
            byte[] srcb = new byte[dl];
            is.read(srcb);
            byte[] tempb = dp.decrypt(srcb);

            fos.write(tempb);

            //文件顺序拷贝
            byte[] b = new byte[LENGTH_M];
            int r = is.read(b);
            while (r > 0) {
                fos.write(b, 0, r);
                r = is.read(b);
            }
        } finally {
            is.close();
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    public static void main(String[] args)
        throws Exception
    {
        Mp4Maker.decode( new File("G:\\DOWNLOAD\\test.tmp4"),"G:\\DOWNLOAD\\test2.mp4");
    }
}
