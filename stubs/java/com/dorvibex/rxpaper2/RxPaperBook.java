/*
 * Stand-in for RxPaperBook, which no registry serves: hands on to Paper (paperdb) and wraps its
 * writes in an RxJava 2 Completable.
 */
package com.dorvibex.rxpaper2;

import android.content.Context;

import io.paperdb.Book;
import io.paperdb.Paper;
import io.reactivex.Completable;

public class RxPaperBook {

    private final Book book;

    private RxPaperBook(Book book) {
        this.book = book;
    }

    public static void init(Context context) {
        Paper.init(context);
    }

    public static RxPaperBook with() {
        return new RxPaperBook(Paper.book());
    }

    public <T> Completable write(final String key, final T value) {
        return Completable.fromAction(() -> book.write(key, value));
    }
}
