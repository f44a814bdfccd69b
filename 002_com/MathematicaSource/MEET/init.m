(* Loaded by Needs["MEET`"] when the workbench has put its MathematicaSource folder on $Path:
   the IDE package and the helpers for a kernel that does not share the workbench's files. *)

Get["MEET`MEET`"]
Get["MEET`RemoteFiles`"]
