/*
 * Three boolean queries on an item position: last column, last row, and last on a page.
 */
package com.selvono.xinao.dianfen.widget;

/**
 * 判断分页列表中某位置是否为最后一列、最后一行或页内最后一项
 */
public interface PageDecorationLastJudge {
    boolean isLastColumn(int pos);

    boolean isLastRow(int pos);

    boolean isPageLast(int pos);
}
