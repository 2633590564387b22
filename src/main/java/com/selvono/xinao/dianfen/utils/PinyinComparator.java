package com.selvono.xinao.dianfen.utils;

import com.selvono.xinao.dianfen.entity.People;

import java.util.Comparator;

/**
 * 比较拼音
 */
public class PinyinComparator implements Comparator<People> {

  /**
   * A "#" catalog sorts before the others; two "#" entries are equal. If
   * either side is null the result is -99.
   */
  @Override
  public int compare(People o1, People o2) {
    if(o1 != null && o2 != null){
      if("#".equals(o1.getCatalog()))
      {
        return "#".equals(o2.getCatalog()) ? 0 : -2;
      }
      if("#".equals(o2.getCatalog()))
      {
        return 1;
      }
      return o1.getPinyin().compareTo(o2.getPinyin());
    }
    return -99;
  }

}
