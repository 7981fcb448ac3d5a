const test = require('node:test');
const assert = require('node:assert');
const { toBackup, fromBackup } = require('../../main/assets/csv.js');

test('memos holding a comma, a quote and a line break come back as they were', () => {
    const memos = ['買い物, 牛乳', '彼は "はい" と言った', '一行目\n二行目', 'plain'];
    const text = toBackup(memos);
    assert.strictEqual(text, 'memo\n"買い物, 牛乳"\n"彼は ""はい"" と言った"\n"一行目\n二行目"\nplain\n');
    assert.deepStrictEqual(fromBackup(text), memos);
    assert.deepStrictEqual(fromBackup(text.replace(/\n/g, '\r\n')), memos.map((memo) => memo.replace(/\n/g, '\r\n')));
});

test('a text that is not a backup, or holds no memo, gives null', () => {
    assert.strictEqual(fromBackup('name,phone\nTaro,0123\n'), null);
    assert.strictEqual(fromBackup('memo\n'), null);
    assert.strictEqual(fromBackup(''), null);
});
