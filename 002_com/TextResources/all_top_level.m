(* Built-in symbols by how often they are used, most used first; content assist offers them in
   this order. *)
{"List", "Set", "Module", "If", "Length", "Map", "Table", "Print", "Select", "With", "Block",
 "StringJoin", "Sort", "Plot", "Sin", "Association", "KeyValueMap", "StringRiffle"}
