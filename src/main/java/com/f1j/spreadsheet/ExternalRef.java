package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * A named formula of the native format's own name records (type 32504), kept by the book in
 * their order: the reader fills them and the writer writes them back.
 */
class ExternalRef extends Obj
{
  String name;
  Formula formula;
}
