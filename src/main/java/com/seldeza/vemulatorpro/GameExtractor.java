/*
 * Copies the games bundled as raw resources into a folder on disk, one file per row of gameList. A
 * file that already exists is skipped, so copies made on earlier runs are never overwritten.
 */
package com.seldeza.vemulatorpro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class GameExtractor {
    Context appContext;

    /**
     * Column 0 is the file name that extractGames writes; rows line up by index with gameListID.
     */
    static String gameList[][] = {
            {"flappybird.vms", "8edc432f3ddec25ed1584681f35a5372"},
            {"pacman.vms", "968def5b12ca8213a94c2a6ce87b73d4"},
            {"snakey.vms", "d335197dc0d700009b784506e8f23b81"},
            {"snake.vms", "843f2d874e49546a573bba09265d9ace"},
            {"tetris.vms", "a03fc7cf86593bf495c7fcaf99e76f8a"},
            {"vision.vms", "c073de45c2eef5727cd23917fb90a188"}
    };

    /**
     * Must keep the same length and order as gameList, because extractGames reads gameListID[i]
     * for each row i; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    static int gameListID[] = {
            R.raw.flappybird,
            R.raw.pacman,
            R.raw.snakey,
            R.raw.snake,
            R.raw.tetris,
            R.raw.vision
    };


    public GameExtractor(Context appContext) {
        this.appContext = appContext;
    }

    /**
     *
     * @param path path to the directory where the games will be extracted to.
     */
    void extractGames(String path) throws IOException {
        int id;

        for (int i = 0; i < gameList.length; ++i) {

            File testFile = new File(path + "/" + gameList[i][0]);
            if (!testFile.exists()) {
                id = gameListID[i];
                InputStream inputStream = appContext.getResources().openRawResource(id);

                // The whole resource is read into memory and the input closed before the output
                // file is opened, so a read failure leaves no new file for that game.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int count;

                try {
                    while ((count = inputStream.read(chunk)) != -1)
                        buffer.write(chunk, 0, count);
                } finally {
                    inputStream.close();
                }

                // The target folder must already exist; otherwise FileOutputStream throws
                // FileNotFoundException, an IOException that ends the loop for the remaining
                // games.
                FileOutputStream outputStream = new FileOutputStream(path + "/" + gameList[i][0]);
                try {
                    buffer.writeTo(outputStream);
                } finally {
                    outputStream.close();
                }
            }
        }
    }
}
