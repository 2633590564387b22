// Stand-in for PoiItemDetail of older AMap search SDKs (com.amap.api.services.poisearch): the
// details of one place. The code only names the type; the stand-in never sends details.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
