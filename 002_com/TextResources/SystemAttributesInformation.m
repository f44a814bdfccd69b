(* Attributes of the built-in functions: one list alternating a symbol and the list of its
   attributes. *)
{
	Association, {Protected},
	Block, {HoldAll, Protected},
	If, {HoldRest, Protected},
	KeyValueMap, {Protected},
	Length, {Protected},
	Map, {Protected},
	Module, {HoldAll, Protected},
	Plot, {HoldAll, Protected, ReadProtected},
	Print, {Protected},
	Select, {Protected},
	Sin, {Listable, NumericFunction, Protected},
	Sort, {Protected},
	StringJoin, {Flat, OneIdentity, Protected},
	StringRiffle, {Protected},
	Table, {HoldAll, Protected},
	With, {HoldAll, Protected}
}
