package com.youdao.note.ui.richeditor;

/**
 * 让文字保存在HTML时，不当作文本转义，通常加在含自定义html标签的文本上
 *
 */
class NotEscapedSpan {

}
