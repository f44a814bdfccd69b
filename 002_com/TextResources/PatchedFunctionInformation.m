(* Corrections and additions to the function information, in the same form as
   FunctionInformation.m; an entry here is used in place of the one of the same name there. *)
{
	{"System`", {
		{"Association", {{rules___}, {"Association[key1 -> val1, key2 -> val2, ...]"}, "ref/Association"}},
		{"KeyValueMap", {{f_, assoc_}, {"KeyValueMap[f, assoc]"}, "ref/KeyValueMap"}},
		{"StringRiffle", {{list_, sep_.}, {"StringRiffle[list]", "StringRiffle[list, sep]"}, "ref/StringRiffle"}}
	}}
}
