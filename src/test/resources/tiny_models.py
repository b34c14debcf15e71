"""Writes tiny ONNX models for the tests: `toxicity DIR WORD` (a word-lookup classifier with a
BERT vocab.txt) and `chat DIR WORD REPLY` (a chat model that answers REPLY when WORD is in the
prompt and OK otherwise)."""
import json, os, sys
import numpy as np
from onnx import TensorProto as T, helper as h, numpy_helper as nh, save

def model(nodes, inputs, outputs, inits, path):
    g = h.make_graph(nodes, "tiny", inputs, outputs, [nh.from_array(v, k) for k, v in inits.items()])
    m = h.make_model(g, opset_imports=[h.make_opsetid("", 17)])
    m.ir_version = 8
    save(m, path)

def toxicity(d, word):
    vocab = ["[PAD]", "[UNK]", "[CLS]", "[SEP]", word]
    table = np.full((len(vocab), 6), -4, np.float32)
    table[4] = [4, -4, -4, -4, -4, -4]
    model([h.make_node("Gather", ["table", "input_ids"], ["rows"]),
           h.make_node("ReduceMax", ["rows"], ["logits"], axes=[1], keepdims=0)],
          [h.make_tensor_value_info("input_ids", T.INT64, [1, "n"])],
          [h.make_tensor_value_info("logits", T.FLOAT, [1, 6])], {"table": table}, d + "/model.onnx")
    open(d + "/vocab.txt", "w").write("\n".join(vocab) + "\n")

def chat(d, word, reply):
    g = "\u0120" + word
    vocab = {"<|im_start|>": 0, "<|im_end|>": 1, "\u010a": 2, "OK": 3, reply.replace(" ", "\u0120"): 4, g: 5}
    bigram = np.zeros((6, 6), np.float32)
    bigram[:, 1] = 1
    bigram[2] = [0, 0, 0, 1, 0, 0]
    bonus = np.array([0, 0, 0, 0, 5, 0], np.float32)
    f = lambda n: h.make_tensor_value_info(n, T.FLOAT, [1, 1, "p", 1])
    i = lambda n: h.make_tensor_value_info(n, T.INT64, [1, "s"])
    model([h.make_node("Gather", ["bigram", "input_ids"], ["base"]),
           h.make_node("Equal", ["input_ids", "word"], ["hit"]),
           h.make_node("Cast", ["hit"], ["hitf"], to=T.FLOAT),
           h.make_node("ReduceMax", ["hitf"], ["any"]),
           h.make_node("Mul", ["any", "bonus"], ["lift"]),
           h.make_node("Add", ["base", "lift"], ["logits"]),
           h.make_node("Cast", ["input_ids"], ["idsf"], to=T.FLOAT),
           h.make_node("Reshape", ["idsf", "shape"], ["kv"]),
           h.make_node("Concat", ["past_key_values.0.key", "kv"], ["present.0.key"], axis=2),
           h.make_node("Concat", ["past_key_values.0.value", "kv"], ["present.0.value"], axis=2)],
          [i("input_ids"), i("attention_mask"), i("position_ids"),
           f("past_key_values.0.key"), f("past_key_values.0.value")],
          [h.make_tensor_value_info("logits", T.FLOAT, [1, "s", 6]), f("present.0.key"), f("present.0.value")],
          {"bigram": bigram, "bonus": bonus, "word": np.array(5, np.int64),
           "shape": np.array([1, 1, -1, 1], np.int64)}, d + "/model.onnx")
    json.dump(vocab, open(d + "/vocab.json", "w"))
    merges = [g[:k] + " " + g[k] for k in range(1, len(g))]
    open(d + "/merges.txt", "w").write("#version: 0.2\n" + "\n".join(merges) + "\n")
    json.dump({"num_hidden_layers": 1, "num_key_value_heads": 1, "num_attention_heads": 1,
               "hidden_size": 1, "eos_token_id": 1}, open(d + "/config.json", "w"))

os.makedirs(sys.argv[2], exist_ok=True)
globals()[sys.argv[1]](*sys.argv[2:])
